/**
 * The engine asks a skin's class loader for a class named SkinModel in the default package. This
 * one is the Story skin's model.
 */
public class SkinModel extends story.SkinModel {
}
