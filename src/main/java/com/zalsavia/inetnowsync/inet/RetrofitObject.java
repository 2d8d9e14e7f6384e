package com.zalsavia.inetnowsync.inet;

/***
 * This an interface which marks all objects that are sent or received through Retrofit.
 * At the moment through, this is nothing more than a marking interface.
 */
public interface RetrofitObject {
}
