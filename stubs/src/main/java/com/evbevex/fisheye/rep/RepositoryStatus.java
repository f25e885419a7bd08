// Stand-in for the host's RepositoryStatus.
package com.evbevex.fisheye.rep;

public class RepositoryStatus
{
    private final double scanningPercentage;
    private final double indexingPercentage;

    public RepositoryStatus(double scanningPercentage, double indexingPercentage)
    {
        this.scanningPercentage = scanningPercentage;
        this.indexingPercentage = indexingPercentage;
    }

    public double getScanningPercentage()
    {
        return scanningPercentage;
    }

    public double getIndexingPercentage()
    {
        return indexingPercentage;
    }
}
