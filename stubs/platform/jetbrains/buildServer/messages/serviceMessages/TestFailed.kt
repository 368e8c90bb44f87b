// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package jetbrains.buildServer.messages.serviceMessages

class TestFailed(val testName: String, val failureMessage: String)
