/*
 * Stand-in for elastic-job's ZooKeeper registry center (io.elasticjob packages, served by no
 * artifact): it only keeps the configuration it is built with; there is no ZooKeeper behind it.
 */
package io.elasticjob.lite.reg.zookeeper;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ZookeeperRegistryCenter {

    private final ZookeeperConfiguration zkConfig;
}
