// Stand-in for React Native's permission-aware host type (package modules).
package modules

import com.facebook.react.modules.core.PermissionAwareActivity

interface PermissionAwareHost : PermissionAwareActivity
