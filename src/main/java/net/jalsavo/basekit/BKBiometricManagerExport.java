package net.jalsavo.basekit;

/**
 * Methods visible to scripts. Bridge forwards each one to the matching script-prefixed method.
 */
public interface BKBiometricManagerExport {
    void authenticate(Object handler);          // 생체 인증을 수행한다. handler:function(success)
    boolean available();                        // 지문인식 가능 여부
}
