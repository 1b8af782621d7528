/*
 * Binds the boolean talrevex.server.internal-mode setting through Spring Boot configuration
 * binding, using the getter and setter below.
 */
package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 如果当前应用, 为内网应用, 可用通过此配置进行控制
 */
@ConfigurationProperties(prefix = "talrevex.server")
public class TalrevexServerProperties {

	/**
	 * default, false
	 **/
	private boolean internalMode;

	public boolean isInternalMode() {
		return internalMode;
	}

	public void setInternalMode(boolean internalMode) {
		this.internalMode = internalMode;
	}
}
