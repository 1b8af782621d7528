/*
 * Logback turbo filter that forces acceptance of DEBUG and higher events while the current trace
 * is in debug mode.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.zipkin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

/**
 * 调试模式下接受 DEBUG 及以上级别的日志.
 */
public class ZipkinLogTurboFilter extends TurboFilter {

	@Override
	public FilterReply decide(Marker marker, Logger logger, Level level, String message, Object[] ts, Throwable throwable) {
		Boolean isDebugMode = TalrevexTraceSecondFilter.isDebugMode();
		// Example: INFO outranks DEBUG and is accepted; TRACE stays NEUTRAL, leaving normal logger
		// levels to decide.
		if(isDebugMode && Level.DEBUG.levelInt <= level.levelInt){
			return FilterReply.ACCEPT;
		}
		return FilterReply.NEUTRAL;
	}
}
