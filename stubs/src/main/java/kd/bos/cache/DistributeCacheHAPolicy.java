// Stand-in for the host platform (not the real kd.bos API): the availability policy of a distributed cache (no options here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
