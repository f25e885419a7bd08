/*
 * Guava function that builds the host's SymbolicRule from a REST rule, passing regex first and
 * name second to its constructor.
 */
package com.atlassian.fecrurestplugin.common.data.converter;

import com.atlassian.fecrurestplugin.common.data.SymbolicRuleRestData;
import com.atlassian.fisheye.spi.admin.data.SymbolicRule;
import com.google.common.base.Function;

public final class SymbolicRuleRestDataToSymbolicRule implements Function<SymbolicRuleRestData, SymbolicRule> {

    @Override
    public SymbolicRule apply(final SymbolicRuleRestData rule) {
        return new SymbolicRule(rule.regex, rule.name);
    }
}
