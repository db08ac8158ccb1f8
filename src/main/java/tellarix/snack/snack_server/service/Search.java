/*
 * Answers snack searches under /search. A typed name and a photo both become a small JSON object
 * with a name key, which getProduct looks up in the snacks table. On a miss it queries the
 * nutrition API and then the certification image API, stores both results as one JSON list, and
 * returns the stored text. The photo path writes the decoded image to /tmp, gets the JSON from the
 * AI component, and records the snack in the user's books through addBooks. The list endpoint
 * returns the newest or oldest five cached rows.
 */
package tellarix.snack.snack_server.service;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import tellarix.snack.snack_server.AI;
import tellarix.snack.snack_server.Env;
import tellarix.snack.snack_server.db.DBBooks;
import tellarix.snack.snack_server.db.DBSnacks;
import tellarix.snack.snack_server.db.DBToken;

@RestController
@RequestMapping("/search")
public class Search {

    private AI ai;
    private Env env;
    private DBBooks books;
    private DBSnacks snacks;
    private DBToken token;
    
    /**
     * One RestTemplate, parser and Gson instance serve every request to this singleton controller.
     */
    private RestTemplate http = new RestTemplate();
    private GsonJsonParser parser = new GsonJsonParser();
    private Gson gson = new Gson();

    @Autowired
    public Search(AI ai, Env env, DBBooks books, DBSnacks snacks, DBToken token) {
        this.ai = ai;
        this.env = env;
        this.books = books;
        this.snacks = snacks;
        this.token = token;

    }

    @PostMapping("/text")
    public ResponseEntity<String> text(
        @RequestParam(value="text", required = true) String text
    ) throws FileNotFoundException, IOException
    {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");

        // gson.toJson adds the quotes and escapes special characters, so text containing a double
        // quote still gives a valid JSON object.
        String nameJson = "{ \"name\": " + gson.toJson(text) + " }";
        String product = getProduct(nameJson);
        String result;

        // getProduct returns null only for the name no, so only that input reaches the error
        // branch.
        if(product != null)
            result = "[ " + nameJson + ", " + product + " ]";
        else
            result = "[ { \"error\":\"그런 라면의 정보가 없습니다\" } ]";
        

        return new ResponseEntity<String>(result, head, HttpStatus.OK);
    }

    @PostMapping("/image")
    public ResponseEntity<String> image(
        @RequestParam(value="image", required = true) String image,
        @RequestParam(value="token", required = true) String token
    ) throws FileNotFoundException, IOException
    {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");
        
        // keep the file name inside /tmp
        String image_path = "/tmp/" + token.replaceAll("[^A-Za-z0-9]", "_") + ".jpg";

        // The basic Base64 decoder rejects URL-safe or line-wrapped input by throwing
        // IllegalArgumentException.
        byte[] imagebyte = Base64.getDecoder().decode(image);
        try (OutputStream stream = new FileOutputStream(image_path)) { stream.write(imagebyte); }
        
        // Every triple backtick and every json substring is removed from the AI reply before
        // getProduct parses it as a map with a name key.
        String dataJson = ai.image(image_path).replaceAll("```", "").replaceAll("json", "");
        System.out.println(dataJson);
        String product = getProduct(dataJson); 

        String result;
        if(product != null)
        {
            result = "[ " + dataJson + ", " + product + " ]";
            // Tokens from DBToken.create are 30 characters long and pass this test; a token of
            // exactly five characters skips saving, and any other token must exist in the token
            // table or addBooks throws.
            if(token.length() != 5) addBooks(dataJson, token);
        }
        else
            result = "[ { \"error\":\"그런 과자의 정보가 없습니다\" } ]";
        
        return new ResponseEntity<String>(result, head, HttpStatus.OK);
    }

    @PostMapping("/list")
    public ResponseEntity<String> list(
        @RequestParam(name="is", required = true) Boolean is
    )
    {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");

        // Each element becomes an object with a single datas key whose value is the stored JSON
        // text, still in string form.
        String result = gson.toJson(snacks.getList(is));

        return new ResponseEntity<String>(result, head, HttpStatus.OK);
    }

    private void addBooks(String nameJson, String tokens)
    {
        // This runs only after getProduct returned non-null, and by then the snack row exists, so
        // snacks.getID finds it.
        Map<String, Object> json = parser.parseMap(nameJson);
        String name = (String)json.get("name");

        Integer snack_id = snacks.getID(name);
        Integer id = token.getID(tokens);
        if(!books.isBooks(id, snack_id))
        {
            books.addBook(id, snack_id);
        }
    }

    private String getProduct(String nameJson) throws UnsupportedEncodingException
    {
        Map<String, Object> json = parser.parseMap(nameJson);
        String name = (String)json.get("name");
        // The name no returns null right away, with no database or API call.
        if(name.equals("no")) return null;

        // Only a name not yet cached triggers the two API calls; a cached name goes straight to
        // the read at the end.
        if(!snacks.isSnack(name))
        {
            String prdlstReportNo = null;

            List<Map<String, Object>> datas = new ArrayList<>();

            boolean is = true;
            try 
            {
                // 데이터 API 값의 최종값 등을 불러와서 데이터 삽입
                URI url = new URI(env.getNutri_Api_Host() + "/openapi/tn_pubr_public_nutri_process_info_api?serviceKey=" + env.getApi_Key() + "&type=json&foodNm=" + URLEncoder.encode(name, "UTF-8"));
                String get = http.getForObject(url, String.class);
                Map<String, Object> nutri = parser.parseMap(get);
                Map<String, Object> response = (Map<String, Object>)nutri.get("response");
                Map<String, Object> body = (Map<String, Object>)response.get("body");

                if(body == null) { is = false; }

                List<Map<String, Object>> items = (List<Map<String, Object>>)body.get("items");
                String type = (String)items.get(0).get("foodLv3Nm");
                String itemMnftrRptNo = (String)items.get(0).get("itemMnftrRptNo");
                // The report number is the text before the first slash, so A/B gives A. It is kept
                // even when the category check below fails, so the certification lookup still uses
                // it.
                prdlstReportNo = itemMnftrRptNo.split("/")[0];
                // Only an item whose foodLv3Nm contains the 과자류 text is kept as nutrition data;
                // any other category stores the error map.
                if(!type.contains("과자류")) is = false;

                if(is) datas.add(items.get(0));
                else { datas.add(Map.of("error", "데이터 없음")); }
            }
            catch(Exception e) { datas.add(Map.of("error", "데이터 없음")); }

            try
            {
                // 과자의 품목보고번호나 이름으로 상품 정보를 불러옴
                String url = (prdlstReportNo == null) ? 
                    env.getCert_Api_Host() + "/B553748/CertImgListServiceV3/getCertImgListServiceV3?serviceKey=" + env.getApi_Key() + "&returnType=json&prdkind=%EA%B3%BC%EC%9E%90&prdlstNm=" + URLEncoder.encode(name, "UTF-8")
                :
                    env.getCert_Api_Host() + "/B553748/CertImgListServiceV3/getCertImgListServiceV3?serviceKey=" + env.getApi_Key() + "&prdlstReportNo=" + prdlstReportNo + "&returnType=json";

                URI uri = new URI(url);
                String get = http.getForObject(uri, String.class);
                Map<String, Object> cert = parser.parseMap(get);
                cert = (Map<String, Object>)cert.get("body");
                List<Map<String, Object>> items = (List<Map<String, Object>>)cert.get("items");
                // Only URISyntaxException is caught here, so an HTTP error or a missing body or
                // items throws out of the method and nothing is stored for this name.
                datas.add(items.get(0));
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // The stored list has the nutrition entry at index 0 and, when the second call worked,
            // the certification item at index 1, which Image reads.
            snacks.addSnack(name, gson.toJson(datas));
        }

        
        // getDatas returns JSON text, and toJson wraps it again as a JSON string, so text and
        // image embed an escaped string such as "[{...}]" instead of the array itself.
        return gson.toJson(snacks.getDatas(name));
    }
    
}
