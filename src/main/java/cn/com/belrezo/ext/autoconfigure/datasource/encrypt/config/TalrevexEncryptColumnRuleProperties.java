/*
 * Mutable bean holding the encryption settings for one column: plain, cipher and assisted-query
 * column names plus an encryptor value, all kept as plain strings. Every field starts null, and
 * the setters store any value without checks. It implements the marker interface, so it can serve
 * as a property type wherever a TalrevexEncryptProperties is required.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

public final class TalrevexEncryptColumnRuleProperties implements TalrevexEncryptProperties {

    private String plainColumn;

    private String cipherColumn;

    private String assistedQueryColumn;

    private String encryptor;

    public String getPlainColumn() {
        return plainColumn;
    }

    public void setPlainColumn(String plainColumn) {
        this.plainColumn = plainColumn;
    }

    public String getCipherColumn() {
        return cipherColumn;
    }

    public void setCipherColumn(String cipherColumn) {
        this.cipherColumn = cipherColumn;
    }

    public String getAssistedQueryColumn() {
        return assistedQueryColumn;
    }

    public void setAssistedQueryColumn(String assistedQueryColumn) {
        this.assistedQueryColumn = assistedQueryColumn;
    }

    public String getEncryptor() {
        return encryptor;
    }

    public void setEncryptor(String encryptor) {
        this.encryptor = encryptor;
    }

}
