/*
 * Boots Spring, which scans this package and its subpackages for configuration and services.
 */
package uz.devops;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JwsRpcApplication {

    public static void main(String[] args) {
        SpringApplication.run(JwsRpcApplication.class, args);
    }
}
