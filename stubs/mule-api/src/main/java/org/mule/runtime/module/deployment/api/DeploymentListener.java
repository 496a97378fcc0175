// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.api.config.custom.CustomizationService;

public interface DeploymentListener {
  void onArtifactCreated(String artifactName, CustomizationService customizationService);
}
