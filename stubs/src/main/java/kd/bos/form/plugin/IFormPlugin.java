// Stand-in for the platform's form plug-in interface.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
