package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.DBEncryptPolicy;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexDBEncryptProperties;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

/**
 * Matches when the ShardingSphere EncryptDataSource is on the class path and at least one
 * talrevex.db.encrypt.policy is configured.
 */
public class TalrevexDBEncryptCondition extends SpringBootCondition {

    private static final String ENCRYPT_DATA_SOURCE = "org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource";

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The class is checked by name, so this condition still loads and gives noMatch when
        // ShardingSphere is not on the class path.
        if (!ClassUtils.isPresent(ENCRYPT_DATA_SOURCE, context.getClassLoader())) {
            return ConditionOutcome.noMatch("未找到 " + ENCRYPT_DATA_SOURCE);
        }
        // Only the policy map is bound. A missing prefix gives an empty Optional and counts as 0,
        // and so does an empty map, so both mean not configured.
        boolean configured = Binder.get(context.getEnvironment())
                .bind(TalrevexDBEncryptProperties.TALREVEX_DB_ENCRYPT_PREFIX + ".policy", Bindable.mapOf(String.class, DBEncryptPolicy.class))
                .map(Map::size).orElse(0) > 0;
        return configured ? ConditionOutcome.match("已配置数据库加密策略") : ConditionOutcome.noMatch("未配置数据库加密策略");
    }
}
