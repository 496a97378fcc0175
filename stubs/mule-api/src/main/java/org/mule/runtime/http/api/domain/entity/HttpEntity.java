// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.http.api.domain.entity;

import java.io.InputStream;

public interface HttpEntity {
  InputStream getContent();
}
