/*
 * Sends a JPEG file to the Gemini generateContent endpoint with a fixed prompt and returns the
 * model's reply text without parsing it. The request is built as nested maps, serialized with
 * Gson, and posted with the host and API key taken from the injected Env bean. The reply is then
 * walked with GsonJsonParser. The RestTemplate, parser and Gson instances are created once per
 * bean and shared by every call.
 */
package tellarix.snack.snack_server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AI {
    /**
     * The prompt asks for the snack's product name as {"name": ...} JSON only, or {"name": "no"}
     * when the photo holds no snack; image returns the text as given, so any code fence or extra
     * words the model adds stay in it.
     */
    private final String PROMPT = "사진 속 과자의 상품명을 {\"name\": \"상품명\"} 형식의 JSON으로만 답해줘. 과자가 아니면 {\"name\": \"no\"} 로 답해줘.";

    @Autowired private Env env;

    private RestTemplate http = new RestTemplate();
    private GsonJsonParser parser = new GsonJsonParser();
    private Gson gson = new Gson();

    public String image(String path) throws IOException
    {
        // The whole file is read into memory, and the part below always declares image/jpeg
        // whatever the file holds.
        String data = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path)));
        Map<String, Object> body = Map.of("contents", List.of(Map.of("parts", List.of(
            Map.of("text", PROMPT),
            Map.of("inline_data", Map.of("mime_type", "image/jpeg", "data", data))
        ))));

        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");
        head.add("x-goog-api-key", env.getGEMINI_API_KEY());

        // With RestTemplate's default error handler, a 4xx or 5xx reply such as a rejected key
        // throws here instead of returning a body.
        String get = http.postForObject(
            env.getGEMINI_API_HOST() + "/v1beta/models/gemini-2.5-flash:generateContent",
            new HttpEntity<String>(gson.toJson(body), head), String.class
        );

        // 첫 번째 후보의 첫 번째 답변
        Map<String, Object> json = parser.parseMap(get);
        // The casts expect at least one candidate with a content.parts list; an empty candidates
        // list throws IndexOutOfBoundsException.
        Map<String, Object> candidate = ((List<Map<String, Object>>)json.get("candidates")).get(0);
        Map<String, Object> content = (Map<String, Object>)candidate.get("content");
        return (String)((List<Map<String, Object>>)content.get("parts")).get(0).get("text");
    }
}
