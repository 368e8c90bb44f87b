package sk.torvevel.kpi.arena.intellij.spartan

import com.intellij.util.PlatformUtils

/**
 * Maps the IDE's platform prefix to tags. "Idea" and "idea" differ only in case and separate
 * Community from Ultimate. Unknown prefixes give an empty array, never null.
 */
fun getPlatformTags() = when (PlatformUtils.getPlatformPrefix()) {
    "AndroidStudio" -> arrayOf("android", "AndroidStudio")
    "AppCode" -> arrayOf("xcode", "swift", "objectivec", "AppCode")
    "CLion" -> arrayOf("c", "c++", "CLion")
    "DataGrip" -> arrayOf("database", "DataGrip")
    "GoLand" -> arrayOf("go", "GoLand")
    "Idea" -> arrayOf("java", "kotlin", "idea", "community", "IDEACommunity")
    "idea" -> arrayOf("java", "kotlin", "idea", "ultimate", "IDEAUltimate")
    "PhpStorm" -> arrayOf("php", "PhpStorm")
    "PyCharmCore" -> arrayOf("python", "PyCharm", "PyCharmCommunity")
    "PyCharmEdu" -> arrayOf("python", "PyCharm", "PyCharmEdu")
    "Python" -> arrayOf("python", "PyCharm", "PyCharmPro")
    "Rider" -> arrayOf(".net", "c#", "f#", "Rider")
    "Ruby" -> arrayOf("ruby", "RubyMine")
    "WebStorm" -> arrayOf("javascript", "css", "html", "WebStorm")
    else -> emptyArray<String>()
}
