package sk.torvevel.kpi.arena.intellij.ui
