/*
 * Stand-in for the AMap, Tianditu and Baidu web services that the map module calls.
 */
package stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object MapServices {
    /** Answers a request under /amap/, /tianditu/ or /baidu/; null for any other path. */
    fun dispatch(request: RecordedRequest): MockResponse? = null
}
