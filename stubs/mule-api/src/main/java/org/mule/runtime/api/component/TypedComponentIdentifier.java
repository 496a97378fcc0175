// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.component;

public interface TypedComponentIdentifier {
  ComponentType getType();

  ComponentIdentifier getIdentifier();

  enum ComponentType {
    FLOW, ROUTE, SOURCE, OPERATION, UNKNOWN
  }
}
