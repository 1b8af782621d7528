/*
 * Per-table encryption settings: column settings keyed by name in an insertion-ordered map that
 * starts empty; the getter hands out the live map and the setter replaces it outright.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TalrevexEncryptTableRuleProperties implements TalrevexEncryptProperties {

    private Map<String, TalrevexEncryptColumnRuleProperties> columns = new LinkedHashMap<>();

    public Map<String, TalrevexEncryptColumnRuleProperties> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, TalrevexEncryptColumnRuleProperties> columns) {
        this.columns = columns;
    }
}
