package com.tallaren.mango.quantize;

import com.serotonin.m2m2.view.stats.StatisticsGenerator;

/** Stand-in core: receives the statistics of each bucket. */
public interface StatisticsGeneratorQuantizerCallback<T extends StatisticsGenerator> {
    void quantizedStatistics(T statisticsGenerator);
}
