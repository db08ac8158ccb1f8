/*
 * Renders the page views. index gets two model lists built from cached snack rows: the five newest
 * as snacks and five random ones as rands, with each row's datas JSON text parsed into a list. The
 * other handlers only return view names.
 */
package tellarix.snack.snack_server.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

import tellarix.snack.snack_server.db.DBSnacks;

@Controller
public class Main {
    
    @Autowired private DBSnacks snacks;

    @RequestMapping("/")
    public String index(Model model)
    {
        List<List<Object>> snacksList = new ArrayList<>();
        for(Map<String, Object> v : snacks.getList(true))
        {
            // parseList expects datas to be a JSON array text, as Search stores it; text that is
            // not an array makes the parser throw.
            snacksList.add(new GsonJsonParser().parseList((String)v.get("datas")));
        }
        model.addAttribute("snacks", snacksList);

        List<List<Object>> rands = new ArrayList<>();
        for(Map<String, Object> v : snacks.getList())
        {
            rands.add(new GsonJsonParser().parseList((String)v.get("datas")));
        }
        model.addAttribute("rands", rands);

        return "index";
    }

    @RequestMapping("/singup")
    public String login()
    {
        return "singup";
    }

    @RequestMapping("/func")
    public String func()
    {
        return "func";
    }
}
