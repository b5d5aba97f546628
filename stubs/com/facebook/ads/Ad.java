// Stand-in for Facebook Audience Network (com.facebook.ads): no ad ever loads; listeners hear onError.
package com.facebook.ads;

public interface Ad {
}
