/*
 * Describes how one logical column is stored: the plain column, the encrypted column, an optional
 * helper column used for lookups, and the name of the encryptor that does the work. Instances are
 * bound from configuration inside a table rule's column map and reach the transformer through the
 * policy's tables during init.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

public final class DBEncryptColumnRule {

    /**
     * 不加密列的名字
     */
    private String plainColumn;

    /**
     * 加密列的名字
     */
    private String cipherColumn;

    /**
     * 某些情况下加密了的列不能用来查询，需要增加一个辅助查询列，比如密码列
     */
    private String assistedQueryColumn;

    /**
     * 加密策略 name
     */
    private String encryptor;


    public String getPlainColumn() {
        return plainColumn;
    }

    public String getCipherColumn() {
        return cipherColumn;
    }

    public String getAssistedQueryColumn() {
        return assistedQueryColumn;
    }

    public String getEncryptor() {
        return encryptor;
    }

    public void setPlainColumn(String plainColumn) {
        this.plainColumn = plainColumn;
    }

    public void setCipherColumn(String cipherColumn) {
        this.cipherColumn = cipherColumn;
    }

    public void setAssistedQueryColumn(String assistedQueryColumn) {
        this.assistedQueryColumn = assistedQueryColumn;
    }

    public void setEncryptor(String encryptor) {
        this.encryptor = encryptor;
    }
}
