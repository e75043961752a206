// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the type of a
// callback that the app's script side hands in.
package io.dcloud.uts

interface UTSCallback
