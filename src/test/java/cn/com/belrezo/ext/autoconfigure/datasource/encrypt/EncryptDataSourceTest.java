/*
 * Checks that a policy under talrevex.db.encrypt.policy.<name> wraps only the data sources it
 * lists in a ShardingSphere EncryptDataSource. SQL that names the logical column then writes and
 * reads through the cipher column. Further checks cover a data source named by two policies or a
 * policy without tables, both of which must fail startup, and the case with no policy at all,
 * where the post-processor is not registered.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import javax.sql.DataSource;

import static org.assertj.core.api.Assertions.assertThat;

class EncryptDataSourceTest {

    /**
     * Shared runner with two plain H2 data sources, an AES encryptor and one policy mapping
     * t_user.phone of orderDataSource to phone_cipher; tests that add properties get their own
     * copy of it.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(InitServerAutoConfiguration.class, EncryptDataSourceAutoConfiguration.class))
            .withBean("orderDataSource", DataSource.class, () -> new DriverManagerDataSource("jdbc:h2:mem:encrypt;DB_CLOSE_DELAY=-1", "sa", ""))
            .withBean("otherDataSource", DataSource.class, () -> new DriverManagerDataSource("jdbc:h2:mem:other", "sa", ""))
            .withPropertyValues("server.port=0", "talrevex.db.encrypt.encryptors.aes.type=AES",
                    "talrevex.db.encrypt.encryptors.aes.props.aes.key.value=123456abc",
                    "talrevex.db.encrypt.policy.user.datasources=orderDataSource",
                    "talrevex.db.encrypt.policy.user.tables.t_user.columns.phone.cipher-column=phone_cipher",
                    "talrevex.db.encrypt.policy.user.tables.t_user.columns.phone.encryptor=aes");

    @Test
    void wrapsOnlyThePolicyDataSourceAndEncryptsItsColumn() {
        runner.run(context -> {
            DataSource ds = context.getBean("orderDataSource", DataSource.class);
            assertThat(ds).isInstanceOf(EncryptDataSource.class);
            assertThat(context.getBean("otherDataSource")).isNotInstanceOf(EncryptDataSource.class);
            // The inner data source bypasses encryption, and the table it creates has only the
            // cipher column.
            JdbcTemplate raw = new JdbcTemplate(((EncryptDataSource) ds).getDataSource());
            raw.execute("CREATE TABLE t_user (id INT PRIMARY KEY, phone_cipher VARCHAR(200))");
            JdbcTemplate encrypted = new JdbcTemplate(ds);
            // The insert names phone, which exists only logically, and the wrapper writes the
            // value into phone_cipher instead.
            encrypted.update("INSERT INTO t_user (id, phone) VALUES (?, ?)", 1, "13800000000");
            // The raw column holds a non-empty value that differs from the plain number, while
            // reading through the wrapper gives the plain number back.
            assertThat(raw.queryForObject("SELECT phone_cipher FROM t_user WHERE id = 1", String.class)).isNotEmpty().isNotEqualTo("13800000000");
            assertThat(encrypted.queryForObject("SELECT phone FROM t_user WHERE id = ?", String.class, 1)).isEqualTo("13800000000");
        });
    }

    @Test
    void aDataSourceInTwoPoliciesOrAPolicyWithoutTablesFailsTheStart() {
        // A second policy naming orderDataSource again makes the start fail, with the message text
        // checked below.
        runner.withPropertyValues("talrevex.db.encrypt.policy.again.datasources=orderDataSource",
                "talrevex.db.encrypt.policy.again.tables.t_x.columns.a.cipher-column=a_cipher",
                "talrevex.db.encrypt.policy.again.tables.t_x.columns.a.encryptor=aes")
                .run(context -> assertThat(context).hasFailed().getFailure().hasStackTraceContaining("同一个数据源"));
        // A policy that lists a data source but no tables also fails the start.
        runner.withPropertyValues("talrevex.db.encrypt.policy.empty.datasources=otherDataSource")
                .run(context -> assertThat(context).hasFailed().getFailure().hasStackTraceContaining("未配置数据库表加密关系"));
    }

    @Test
    void withoutAPolicyNothingIsWrapped() {
        // With no policy properties, the bean post-processor that does the wrapping is not
        // registered.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(EncryptDataSourceAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(EncryptDataSourceSpecifiedBeanPostProcessor.class));
    }
}
