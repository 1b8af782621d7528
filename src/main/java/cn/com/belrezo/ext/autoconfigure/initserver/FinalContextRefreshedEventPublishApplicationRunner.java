/*
 * Publishes a FinalContextRefreshedEvent once, as an ApplicationRunner, after the application
 * context has been refreshed and started. Spring injects the context before the runner is run, and
 * the event is sent through that same context.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.talrevex.boot.event.FinalContextRefreshedEvent;

import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

public class FinalContextRefreshedEventPublishApplicationRunner implements ApplicationRunner, ApplicationContextAware, Ordered {
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Depends on setApplicationContext having been called first, which Spring does before it
		// calls any runner.
		applicationContext.publishEvent(new FinalContextRefreshedEvent(applicationContext));
	}

	/**
	 * 设置初始化事件发送优先级
	 */
	@Override
	public int getOrder() {
		// Lower values run first, so -1 runs this before runners with order 0 or higher and before
		// runners with no order, which sort last.
		return -1;
	}

}
