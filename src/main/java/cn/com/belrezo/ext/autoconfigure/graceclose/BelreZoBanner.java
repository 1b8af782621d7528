/*
 * Prints a fixed ASCII-art banner to the given stream, then a line with the Spring Boot version
 * read at runtime, then a blank line.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import java.io.PrintStream;

import org.springframework.boot.SpringBootVersion;

/**
 * 启动时代替Spring Boot自带banner打印的banner。
 */
public class BelreZoBanner {

    private static final String[] BANNER = {
            "  ____       _          _____      ",
            " | __ )  ___| |_ __ ___|__  /___   ",
            " |  _ \\ / _ \\ | '__/ _ \\ / // _ \\  ",
            " | |_) |  __/ | | |  __// /| (_) | ",
            " |____/ \\___|_|_|  \\___/____\\___/  "};

    public void printBanner(PrintStream out) {
        for (String line : BANNER) {
            out.println(line);
        }
        // SpringBootVersion reads the version from the jar manifest and can return null, which
        // would print as "null".
        out.println(" :: spring-boot-ext ::  (spring-boot v" + SpringBootVersion.getVersion() + ")");
        out.println();
    }
}
