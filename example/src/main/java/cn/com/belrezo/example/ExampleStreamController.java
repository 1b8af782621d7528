/*
 * Sends a body through the "events" binding, and logs each message the listener gets on that same
 * binding. With no topic parameter, the raw string is sent and the binding's default topic
 * applies. With one, the body is wrapped in an Event, whose topic() carries it. The listener reads
 * the payload as a String and the topic from the "TOPIC" header.
 */
package cn.com.belrezo.example;

import cn.com.belrezo.ext.stream.annotation.StreamListener;
import cn.com.belrezo.ext.stream.support.StreamMesseage;
import cn.com.belrezo.ext.stream.support.StreamTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's side of the stream binding "events": a page that sends through StreamTemplate (with the
 * binding's default topic, or the given one) and a listener that logs what arrives.
 */
@RestController
public class ExampleStreamController {

    private static final Logger log = LoggerFactory.getLogger(ExampleStreamController.class);

    @Autowired
    private StreamTemplate streamTemplate;

    @GetMapping("/stream/send")
    public String send(@RequestParam String body, @RequestParam(required = false) String topic) {
        // body=x with no topic sends "x"; body=x with topic=t1 sends Event("x", "t1").
        streamTemplate.send("events", topic == null ? body : new Event(body, topic));
        return "sent";
    }

    @StreamListener("events")
    public void onEvent(@Payload String body, @Header("TOPIC") String topic) {
        log.info("stream received '{}' topic={}", body, topic);
    }

    /**
     * toString returns only the body, so wherever the event is turned into text it reads as the
     * plain body, without its topic.
     */
    public static class Event implements StreamMesseage {
        private final String body;
        private final String topic;

        Event(String body, String topic) {
            this.body = body;
            this.topic = topic;
        }

        @Override
        public String topic() {
            return topic;
        }

        @Override
        public String toString() {
            return body;
        }
    }
}
