/*
 * Guava function working the other way: copies a SymbolicRule's regex and name into a new
 * SymbolicRuleRestData, so each call returns a fresh object.
 */
package com.atlassian.fecrurestplugin.common.data.converter;

import com.atlassian.fecrurestplugin.common.data.SymbolicRuleRestData;
import com.atlassian.fisheye.spi.admin.data.SymbolicRule;
import com.google.common.base.Function;

public final class SymbolicRuleToSymbolicRuleRestData implements Function<SymbolicRule, SymbolicRuleRestData> {

    @Override
    public SymbolicRuleRestData apply(final SymbolicRule rule) {
        final SymbolicRuleRestData data = new SymbolicRuleRestData();
        data.regex = rule.getRegex();
        data.name = rule.getName();
        return data;
    }
}
