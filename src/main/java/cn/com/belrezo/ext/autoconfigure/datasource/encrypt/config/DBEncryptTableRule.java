/*
 * Binds the column rules of one table as a map; the LinkedHashMap default keeps the configured
 * order and gives an empty map when no columns are set.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DBEncryptTableRule {

    private Map<String, DBEncryptColumnRule> columns = new LinkedHashMap<>();

    public Map<String, DBEncryptColumnRule> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, DBEncryptColumnRule> columns) {
        this.columns = columns;
    }
}
