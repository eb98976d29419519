/* Stand-in for the Facebook SDK's Graph request methods (com.facebook). */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
