package tellarix.snack.snack_server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.web.client.RestTemplate;

class SearchTests extends TestBase {

    private String text(String name) throws Exception { return send(post("/search/text").param("text", name)); }
    /**
     * The photo goes as a Base64 form field, not a multipart file, and token is either a login
     * token or "guest".
     */
    private String image(byte[] photo, String token) throws Exception
    {
        return send(post("/search/image").param("image", Base64.getEncoder().encodeToString(photo)).param("token", token));
    }

    // the stored datas: [nutrition facts or error, { item: product }]
    private List<Object> datas(String name) { return new GsonJsonParser().parseList(jdbc.queryForObject("SELECT datas FROM snacks WHERE names=?", String.class, name)); }
    /**
     * Element 1 of datas is {item: {...}}; for example, item("새우깡", "imgurl1") returns the stored
     * URL of its first picture.
     */
    private String item(String name, String key) { return (String)((Map<String, Object>)((Map<String, Object>)datas(name).get(1)).get("item")).get(key); }
    /**
     * The stored URL points at the stub's /img/ route, so these bytes equal what the stub
     * recognizes when they are posted back.
     */
    private byte[] stubPicture(String name, String key) { return new RestTemplate().getForObject(item(name, key), byte[].class); }

    @Test
    void textSearchFetchesOnceAndAnswers() throws Exception
    {
        String answer = text("새우깡");
        // The reply must start with the name object and also carry 과자류 from the nutrition data and
        // the imgurl2 key from the product list.
        assertTrue(answer.startsWith("[ { \"name\": \"새우깡\" }"));
        assertTrue(answer.contains("과자류") && answer.contains("imgurl2"));
        // The stub fills itemMnftrRptNo from the row's prdlstReportNo, so this checks that element
        // 0 holds the nutrition item.
        assertEquals("19750453001123", ((Map<String, Object>)datas("새우깡").get(0)).get("itemMnftrRptNo"));

        // A repeated search must give identical text and no second snacks row.
        assertEquals(answer, text("새우깡"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM snacks", Integer.class));
    }

    @Test
    void textSearchWithoutNutritionOrSnack() throws Exception
    {
        // A name neither stub API knows must get the not-found message and store nothing.
        assertTrue(text("no").contains("그런 라면의 정보가 없습니다"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM snacks", Integer.class));

        // 꼬북칩: only the product list knows it; 신라면: not 과자류
        for(String name : new String[] { "꼬북칩", "신라면" })
        {
            text(name);
            // In both cases element 0 is stored as the 데이터 없음 error, while element 1 still holds
            // the product item.
            assertEquals(Map.of("error", "데이터 없음"), datas(name).get(0));
            assertEquals(name, item(name, "prdlstNm"));
        }
    }

    @Test
    void imageSearchRecordsBookOnce() throws Exception
    {
        // The text search only serves to store the product's picture URL; deleting the row
        // afterwards makes the image search fetch the snack itself.
        text("포카칩");
        byte[] photo = stubPicture("포카칩", "imgurl2");
        jdbc.update("DELETE FROM snacks");

        singup("kim", "pw1234");
        String token = login("kim", "pw1234");
        assertTrue(image(photo, token).contains("\"name\": \"포카칩\""));
        // Repeating the same image search with the same token must add neither a snacks row nor a
        // second books row.
        image(photo, token);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM snacks", Integer.class));
        assertEquals(
            List.of(Map.of("snack_id", jdbc.queryForObject("SELECT id FROM snacks", Integer.class), "user_id", jdbc.queryForObject("SELECT id FROM user", Integer.class))),
            jdbc.queryForList("SELECT * FROM books")
        );
    }

    @Test
    void imageSearchAsGuestOrOfNoSnack() throws Exception
    {
        text("새우깡");
        // As guest the photo is still identified, but no books row may be written.
        assertTrue(image(stubPicture("새우깡", "imgurl1"), "guest").contains("\"name\": \"새우깡\""));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM books", Integer.class));

        // Bytes that match no stub picture make the stub answer "no", and the server must then
        // return exactly this error array.
        assertEquals("[ { \"error\":\"그런 과자의 정보가 없습니다\" } ]", image(new byte[] { 1, 2, 3 }, "guest"));
    }

    @Test
    void listNewestOrOldest() throws Exception
    {
        // Inserted in this order, so is=true must list 초코파이, 포카칩, 새우깡 and is=false the reverse;
        // the 0 < checks also fail when the first name is missing.
        for(String name : new String[] { "새우깡", "포카칩", "초코파이" }) text(name);
        String newest = send(post("/search/list").param("is", "true"));
        String oldest = send(post("/search/list").param("is", "false"));

        assertTrue(0 < newest.indexOf("초코파이") && newest.indexOf("초코파이") < newest.indexOf("포카칩") && newest.indexOf("포카칩") < newest.indexOf("새우깡"));
        assertTrue(0 < oldest.indexOf("새우깡") && oldest.indexOf("새우깡") < oldest.indexOf("포카칩") && oldest.indexOf("포카칩") < oldest.indexOf("초코파이"));
    }

    @Test
    void pictureOfKoreanName() throws Exception
    {
        text("새우깡");
        for(boolean is : new boolean[] { true, false })
        {
            // The Korean name travels in the path; is=true must serve the imgurl1 picture and
            // is=false the imgurl2 one, byte for byte.
            byte[] picture = mvc.perform(get("/image/snack/{name}.jpg", "새우깡").param("is", "" + is)).andReturn().getResponse().getContentAsByteArray();
            assertArrayEquals(stubPicture("새우깡", is ? "imgurl1" : "imgurl2"), picture);
        }
    }
}
