/*
 * Compiles a vertex and a fragment shader from source, links them into one GL program, then
 * deletes the shader objects once they are attached. Callers bind the program with use() before
 * setting uniforms, because glUniform* writes to whichever program is currently in use. dispose()
 * deletes the program and zeroes the id, so a second call does nothing.
 */
package DrabeRel.About.gl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** A linked vertex + fragment shader program with name-addressed uniforms. */
final class GlProgram {

    private int program;

    GlProgram(String vert, String frag) {
        int vs = compile(GL20.GL_VERTEX_SHADER, vert);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, frag);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        // A failed link throws, with the driver's info log as the message.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
            throw new IllegalStateException("[AboutGL] shader link failed: " + GL20.glGetProgramInfoLog(program));
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
    }

    private static int compile(int type, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        // A failed compile throws the same way, carrying the shader's info log.
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
            throw new IllegalStateException("[AboutGL] shader compile failed: " + GL20.glGetShaderInfoLog(id));
        return id;
    }

    void use() {
        GL20.glUseProgram(program);
    }

    // Uniforms the shader doesn't declare have location -1, which GL ignores.
    void uniformMat4(String name, Mat4 m) {
        // The location is looked up by name on every call. m.m goes in untransposed because Mat4
        // already stores columns first.
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, name), false, m.m);
    }

    void uniform1f(String name, float v) {
        GL20.glUniform1f(GL20.glGetUniformLocation(program, name), v);
    }

    void uniform1i(String name, int v) {
        GL20.glUniform1i(GL20.glGetUniformLocation(program, name), v);
    }

    void dispose() {
        if (program != 0) GL20.glDeleteProgram(program);
        program = 0;
    }
}
