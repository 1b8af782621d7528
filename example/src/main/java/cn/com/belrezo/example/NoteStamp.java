package cn.com.belrezo.example;

import cn.com.talrevex.boot.flowreplay.FlowReplayCustomizeSpan;

import org.springframework.stereotype.Component;

/**
 * Host method marked as a customised span of flow record and replay: a replay answers it from the
 * recording.
 */
@Component
public class NoteStamp {

    @FlowReplayCustomizeSpan
    public long stamp(String text) {
        // The text is unused. nanoTime differs on every call, so a replay matches the recording
        // only by answering from it.
        return System.nanoTime();
    }
}
