/*
 * Checks that the home page renders snacks already in the snacks table, and that the signup and
 * function pages contain the endpoints their forms post to.
 */
package tellarix.snack.snack_server;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.hamcrest.Matchers.containsString;

import org.junit.jupiter.api.Test;

class MainTests extends TestBase {

    @Test
    void homeShowsStoredSnacks() throws Exception
    {
        // In the datas JSON, element 0 is an error and element 1 is the product item; the home
        // page must still show the item's prdlstNm.
        jdbc.update("INSERT INTO snacks(names, datas) VALUES (?,?)", "맛동산",
            "[{\"error\":\"데이터 없음\"},{\"item\":{\"prdlstNm\":\"해태 맛동산\",\"imgurl1\":\"http://localhost/1.jpg\"}}]");
        mvc.perform(get("/")).andExpect(status().isOk()).andExpect(content().string(containsString("해태 맛동산")));
    }

    @Test
    void singupAndFuncPages() throws Exception
    {
        mvc.perform(get("/singup")).andExpect(status().isOk()).andExpect(content().string(containsString("/service/singup")));
        mvc.perform(get("/func")).andExpect(status().isOk()).andExpect(content().string(containsString("/search/text")));
    }
}
