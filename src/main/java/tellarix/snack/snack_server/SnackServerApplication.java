/*
 * Starts the Spring Boot application from the command line, scanning this package and its
 * subpackages for components.
 */
package tellarix.snack.snack_server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SnackServerApplication { public static void main(String[] args) { SpringApplication.run(SnackServerApplication.class, args); }}
