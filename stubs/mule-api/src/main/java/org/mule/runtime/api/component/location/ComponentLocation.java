// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.component.location;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface ComponentLocation {
  String getLocation();

  Optional<String> getFileName();

  Optional<Integer> getLineInFile();

  Optional<Integer> getStartColumn();

  List<LocationPart> getParts();

  TypedComponentIdentifier getComponentIdentifier();

  String getRootContainerName();
}
