// Stand-in for the Flutter embedding's v1 plug-in registry.
package io.flutter.plugin.common

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
    }
}
