package cn.com.belrezo.stubs.eureka;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

/**
 * Stand-in for the Eureka server: starts the served spring-cloud-netflix-eureka-server on this machine
 * (port 8761 unless --server.port is given).
 */
@SpringBootApplication
@EnableEurekaServer
public class EurekaServerLauncher {

    public static void main(String[] args) {
        SpringApplication.run(EurekaServerLauncher.class, args);
    }
}
