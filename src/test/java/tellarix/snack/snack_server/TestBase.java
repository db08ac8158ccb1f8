/*
 * Base for the integration tests. It boots the whole Spring context with MockMvc and starts the
 * stub process once per JVM, before any context reads its properties. It empties the four tables
 * before every test. Subclasses use send, singup and login to post forms and read replies as UTF-8
 * text, and use jdbc to check rows directly.
 */
package tellarix.snack.snack_server;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

// The whole program on the database snack_test, with the outside hosts pointed at stubs/ApiStub.java
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/snack_test?createDatabaseIfNotExist=true")
@AutoConfigureMockMvc
public abstract class TestBase {
    /**
     * Static so that every test class in the JVM reuses one stub process even when Spring builds
     * more than one context.
     */
    static String stub;

    @Autowired protected MockMvc mvc;
    @Autowired protected JdbcTemplate jdbc;

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception
    {
        if(stub == null) stub = startStub();
        // Properties registered here override any configured value for these three keys, and all
        // three point at the one stub URL.
        for(String host : new String[] { "GEMINI_API_HOST", "Nutri_Api_Host", "Cert_Api_Host" }) registry.add(host, () -> stub);
    }

    static String startStub() throws Exception
    {
        int port;
        // Port 0 makes the OS pick a free port, which is closed again at once so that the stub can
        // bind it.
        try(ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // Runs the stub as a single-file source program with this JVM's java binary; the relative
        // path needs the project root as the working directory.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiStub.java", "" + port).inheritIO().start();
        // The stub process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

        // Polls up to 100 times, 300 ms apart (about 30 seconds), because the stub needs time to
        // compile and bind before it accepts connections.
        for(int i=0;i<100;i++)
        {
            try(Socket socket = new Socket("localhost", port)) { return "http://localhost:" + port; }
            catch(IOException e) { Thread.sleep(300); }
        }
        throw new IllegalStateException("stubs/ApiStub.java did not start");
    }

    @BeforeEach
    void clean()
    {
        // Leftover rows would break the count assertions, so every table is emptied before each
        // test.
        for(String table : new String[] { "user", "token", "snacks", "books" }) jdbc.update("DELETE FROM " + table);
    }

    protected String send(MockHttpServletRequestBuilder request) throws Exception
    {
        // The charset is given explicitly because otherwise the Korean reply text would be decoded
        // with the response's default charset.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    protected String singup(String username, String passwd) throws Exception
    {
        return send(post("/service/singup").param("username", username).param("passwd", passwd).param("email", username + "@example.com"));
    }

    protected String login(String username, String passwd) throws Exception
    {
        // Expects a JSON reply with a token field, so the tests call it only with valid
        // credentials.
        return (String)new GsonJsonParser().parseMap(send(post("/service/login").param("username", username).param("passwd", passwd))).get("token");
    }
}
