// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package com.garletia.mule.runtime.module.plugin.api.deployment;

import org.mule.runtime.module.deployment.api.DeploymentListener;

public interface DeploymentListenerProvider {
  DeploymentListener getDeploymentListener();
}
