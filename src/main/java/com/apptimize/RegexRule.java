/*
 * Attribute rule that returns, as string-valued maps, every custom attribute record with at least
 * one key fully matching the regex, and writes the regex into a condition's JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Resolves the custom attribute records that have a key matching the pattern, as string maps.
 */
class RegexRule extends CachingRule {
    private final String regex;

    RegexRule(String regex) {
        this.regex = regex;
    }

    @Override
    Object resolve(Assignment assignment) {
        // Compiled on every resolve, so an invalid regex throws PatternSyntaxException here.
        Pattern pattern = Pattern.compile(regex);
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for (Map<String, Object> record : assignment.getCustomAttributes()) {
            Map<String, String> values = new HashMap<String, String>();
            boolean matches = false;
            for (Map.Entry<String, Object> entry : record.entrySet()) {
                // matches() needs the whole key to match. E.g. plan.* keeps {planType: 2, age: 30}
                // as {planType: "2", age: "30"} and drops {age: 30}; null values stay null.
                matches |= pattern.matcher(entry.getKey()).matches();
                values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
            if (matches) {
                records.add(values);
            }
        }
        return records;
    }

    @Override
    public void applyJson(JSONObject urlJson) {
        put(urlJson, Condition.STRINGS[67], regex);
    }
}
