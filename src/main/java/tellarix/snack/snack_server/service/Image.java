/*
 * Serves a snack picture as image/jpeg. It looks up the cached JSON for the snack name, picks one
 * of two image URLs from it, and returns a resource read from that remote URL.
 */
package tellarix.snack.snack_server.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tellarix.snack.snack_server.db.DBSnacks;

@RestController
@RequestMapping("/image")
public class Image {

    @Autowired private DBSnacks snacks;

    @RequestMapping("/snack/{name}.jpg")
    public ResponseEntity<Resource> snack(
        @PathVariable(name="name", required = true) String name,
        @RequestParam(name="is", required = true) Boolean is
    ) throws MalformedURLException, URISyntaxException
    {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "image/jpeg");

        // The stored datas text is the JSON list written by Search.getProduct: index 0 holds
        // nutrition data or an error map, index 1 the certification item.
        List<Map<String, Object>> json = new Gson().fromJson(
            snacks.getDatas(name), new TypeToken<List<Map<String, Object>>>() {}.getType()
        );
        
        // If the stored list has only one entry, get(1) throws IndexOutOfBoundsException; for an
        // unknown name, getDatas has already thrown.
        Map<String, Object> item = (Map<String, Object>)json.get(1).get("item");

        // is=true reads item.imgurl1 and is=false reads item.imgurl2.
        String number = is ? "1" : "2";

        UrlResource resource = new UrlResource(new URI((String)item.get("imgurl"+number)));
        return new ResponseEntity<Resource>(resource, head, HttpStatus.OK);
    }
}
