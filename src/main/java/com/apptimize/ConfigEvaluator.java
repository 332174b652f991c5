/*
 * Groups the root's variant nodes by experiment, then for each experiment picks the variant whose
 * cumulative weight range contains a CRC32 bucket of app key, session id and experiment id.
 * isEnrolled checks a variant against that pick.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Pipeline that enrolls the user: for each experiment it picks one variant by weight, from a bucket
 * that appKey and sessionId seed, so the choice is the same for the same user every time.
 */
class ConfigEvaluator extends EventPipeline {
    private final String appKey;
    private final String sessionId;
    /**
     * Maps experiment id to chosen test id; each allocate replaces it completely.
     */
    private final Map<Long, Long> chosen = new HashMap<Long, Long>();

    ConfigEvaluator(String appKey, String sessionId, SdkConfig root) {
        super(root);
        this.appKey = appKey;
        this.sessionId = sessionId;
    }

    void allocate(NodeFilter root) {
        Map<Long, List<ConfigNode>> byExperiment = new LinkedHashMap<Long, List<ConfigNode>>();
        // Only direct children of the root are scanned, in order, and the LinkedHashMap keeps
        // experiments in first-seen order.
        for (NodeFilter child : root.getChildren()) {
            if (child instanceof ConfigNode && ((ConfigNode) child).item instanceof ExperimentVariant) {
                long experimentId = ((ExperimentVariant) ((ConfigNode) child).item).getExperimentId();
                if (!byExperiment.containsKey(experimentId)) {
                    byExperiment.put(experimentId, new ArrayList<ConfigNode>());
                }
                byExperiment.get(experimentId).add((ConfigNode) child);
            }
        }
        chosen.clear();
        for (Map.Entry<Long, List<ConfigNode>> entry : byExperiment.entrySet()) {
            long total = 0;
            for (ConfigNode node : entry.getValue()) {
                // Negative weights count as zero.
                total += Math.max(0, node.weight);
            }
            // An experiment whose weights sum to zero gets no pick, so none of its variants is
            // enrolled.
            if (total <= 0) {
                continue;
            }
            // CRC32 values are non-negative, so the bucket lies in 0 to total-1. For example,
            // weights 1 and 3 with CRC 10 give bucket 2, which is past the first range [0,1) and
            // inside the second [1,4).
            long bucket = bucket(entry.getKey()) % total;
            long upper = 0;
            for (ConfigNode node : entry.getValue()) {
                upper += Math.max(0, node.weight);
                // A zero-weight node adds nothing to upper, so it can never be chosen.
                if (bucket < upper) {
                    chosen.put(entry.getKey(), ((ExperimentVariant) node.item).getTestId());
                    break;
                }
            }
        }
    }

    long bucket(long experimentId) {
        CRC32 crc = new CRC32();
        crc.update((appKey + ":" + sessionId + ":" + experimentId).getBytes(Charset.forName("UTF-8")));
        return crc.getValue();
    }

    boolean isEnrolled(ExperimentVariant experiment) {
        Long variant = chosen.get(experiment.getExperimentId());
        // Returns false before allocate has run, or for an experiment with no pick.
        return variant != null && variant.equals(experiment.getTestId());
    }
}
