package cn.com.belrezo.example;

import cn.com.belrezo.ext.stream.annotation.StreamListenerScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host application: starts the extension library through its spring.factories.
 */
@SpringBootApplication
@StreamListenerScan(packages = "cn.com.belrezo.example")
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }
}
