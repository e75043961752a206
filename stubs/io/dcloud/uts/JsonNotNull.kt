// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: marks a field
// that the script side always receives.
package io.dcloud.uts

annotation class JsonNotNull
