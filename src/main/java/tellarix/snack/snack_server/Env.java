/*
 * Holds the keys and base hosts for the AI, nutrition and certification services, read from
 * configuration or environment properties when the bean is created; Search builds its request URLs
 * from these getters.
 */
package tellarix.snack.snack_server;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Env {
    /**
     * A placeholder with no default value makes context startup fail when the property is missing,
     * so all five must be defined.
     */
    @Value("${GEMINI_API_KEY}")
    private String GEMINI_API_KEY;

    @Value("${Api_Key}") 
    private String Api_Key;

    @Value("${GEMINI_API_HOST}")
    private String GEMINI_API_HOST;

    @Value("${Nutri_Api_Host}")
    private String Nutri_Api_Host;

    @Value("${Cert_Api_Host}")
    private String Cert_Api_Host;

    public String getGEMINI_API_KEY() { return GEMINI_API_KEY; }
    public String getApi_Key() { return Api_Key; }
    public String getGEMINI_API_HOST() { return GEMINI_API_HOST; }
    public String getNutri_Api_Host() { return Nutri_Api_Host; }
    public String getCert_Api_Host() { return Cert_Api_Host; }
}
