/*
 * Entry service for the record/replay test. find throws IllegalArgumentException for an empty
 * name; otherwise it returns the shared LookupService result under the key value, passing
 * System.nanoTime() as the nonce.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import java.util.Collections;
import java.util.Map;

/**
 * An RPC entry service, recorded by RecordRemoteServicePlugin through its name.
 */
public class RemoteLookupServiceImpl {

    private final FlowRecordReplayTest.LookupService lookupService;

    public RemoteLookupServiceImpl(FlowRecordReplayTest.LookupService lookupService) {
        this.lookupService = lookupService;
    }

    public Map<String, String> find(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("no name");
        }
        return Collections.singletonMap("value", lookupService.lookup(name, System.nanoTime()));
    }
}
