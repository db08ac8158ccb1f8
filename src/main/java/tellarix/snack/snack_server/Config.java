/*
 * Sets up Spring Security so every HTTP request is allowed without login, with CSRF checks and the
 * login form turned off. It also publishes the BCrypt password encoder that DBUser gets injected
 * to hash and check passwords.
 */
package tellarix.snack.snack_server;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
public class Config {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception
    {
        http
            .csrf(c -> c.disable())
            .formLogin(c -> c.disable())
            .authorizeHttpRequests(c -> c.anyRequest().permitAll());

        return http.build();
    }

    @Bean
    public PasswordEncoder passwordEncoder()
    {
        // BCrypt puts a random salt into each hash, so one password encodes differently each time
        // and must be checked with matches, not string equality.
        return new BCryptPasswordEncoder();
    }
}
