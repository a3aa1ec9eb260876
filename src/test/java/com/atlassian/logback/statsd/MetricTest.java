/*
 * Checks that a metric built from a pattern with named groups returns tags as name:value pairs in
 * the order its pattern tags list them, and only when the pattern matches the whole message.
 */
package com.atlassian.logback.statsd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetricTest {

  @Test
  void tagsWholeMessageMatchesInPatternTagsOrder() {
    Metric metric = new Metric();
    metric.setMessagePattern("User (?<user>\\w+) logged in from (?<ip>\\S+)");
    metric.setPatternTags("ip, user");

    assertArrayEquals(
        new String[] {"ip:10.0.0.1", "user:alice"},
        metric.findMatch("User alice logged in from 10.0.0.1").orElseThrow());
    // Text before the login phrase makes the match fail, so a substring match is not enough.
    assertTrue(metric.findMatch("Note: User alice logged in from 10.0.0.1").isEmpty());
  }
}
