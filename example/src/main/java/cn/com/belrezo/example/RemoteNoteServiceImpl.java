package cn.com.belrezo.example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Host service named like an RPC service implementation (Remote*ServiceImpl), whose calls flow record
 * takes as entries: it counts the notes of a text through MyBatis and stamps the answer.
 */
@Service
public class RemoteNoteServiceImpl {

    @Autowired
    private NoteMapper noteMapper;

    @Autowired
    private NoteStamp noteStamp;

    public Map<String, Object> note(String text) {
        // count runs before stamp, and the LinkedHashMap keeps that order, so "notes" always comes
        // before "stamp" when the map is iterated or serialized.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("notes", noteMapper.count(text));
        result.put("stamp", noteStamp.stamp(text));
        return result;
    }
}
