package org.syvobex.datastore.h2.orm;

/**
 * The record of table metric_tag; all of its fields and queries are in MetricTag_base.
 */
public class MetricTag extends MetricTag_base
{
}
