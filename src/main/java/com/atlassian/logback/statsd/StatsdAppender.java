/*
 * A Logback appender that turns matching log messages into StatsD counter increments. start
 * chooses either a real non-blocking client or a no-op client from host, port and extraTags, so
 * those must be set before start. Each appended event's formatted message is then tested against
 * every configured Metric, and each match increments that metric's name with the extracted tags.
 */
package com.atlassian.logback.statsd;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.timgroup.statsd.NoOpStatsDClient;
import com.timgroup.statsd.NonBlockingStatsDClientBuilder;
import com.timgroup.statsd.StatsDClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsdAppender extends AppenderBase<LoggingEvent> {

  private static final Logger logger = LoggerFactory.getLogger(StatsdAppender.class);

  private String host;
  private int port;
  private String extraTags = "";
  private List<Metric> metrics = new ArrayList<>();

  private StatsDClient statsdClient;

  @Override
  public void start() {
    super.start();

    // A blank host or a port of zero or less still starts the appender, but nothing is sent.
    if (host == null || host.isBlank() || port <= 0) {
      logger.warn("Statsd host ({}) and/or port ({}) not provided", host, port);
      statsdClient = new NoOpStatsDClient();
    } else {
      logger.info(
          "Starting adapter with statsd host:{}, port:{}, and metrics: {}", host, port, metrics);
      try {
        statsdClient =
            new NonBlockingStatsDClientBuilder()
                .hostname(host)
                .port(port)
                .constantTags(extraTags.split("\\s*,\\s*"))
                .build();
      } catch (Throwable e) {
        // fall back to a no-op client so a wrong config doesn't break the whole app
        logger.error("Failed to connect to provided statsd server", e);
        // This also covers a null extraTags, whose split call would throw inside the try.
        statsdClient = new NoOpStatsDClient();
      }
    }
  }

  @Override
  protected void append(LoggingEvent event) {
    if (metrics == null || event == null) {
      return;
    }

    // Metrics are tried independently, so one message can increment several counters; null entries
    // are skipped.
    metrics.forEach(
        m -> {
          if (m != null) {
            m.findMatch(event.getFormattedMessage())
                .ifPresent(tags -> incMetric(m.getName(), tags));
          }
        });
  }

  /**
   * Adds one to the named counter, using the per-message tags alongside the client's constant
   * tags.
   */
  void incMetric(String name, String... tags) {
    try {
      statsdClient.increment(name, tags);
      logger.debug("metric sent for {}, w/ tags: {}", name, tags);
    } catch (Throwable e) {
      // a failure while sending must not break the application's flow
      logger.error("failed sending metric :" + name, e);
    }
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getExtraTags() {
    return extraTags;
  }

  public void setExtraTags(String extraTags) {
    this.extraTags = extraTags;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<Metric> metrics) {
    this.metrics = metrics;
  }

  /**
   * Adds to the current list, so a later setMetrics call discards metrics that were added earlier.
   */
  public void addMetric(Metric metric) {
    this.metrics.add(metric);
  }

  public StatsDClient getStatsdClient() {
    return statsdClient;
  }
}
