package tellarix.snack.snack_server;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Env {
    @Value("${GEMINI_API_KEY}")
    private String GEMINI_API_KEY;

    @Value("${Api_Key}") 
    private String Api_Key;

    public String getGEMINI_API_KEY() { return GEMINI_API_KEY; }
    public String getApi_Key() { return Api_Key; }
}
