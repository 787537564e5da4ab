package android.databinding;

/**
 * The app's binding component, which the data binding library leaves to the app. The binding
 * classes use only static binding adapters, so it has nothing to hand out.
 */
public interface DataBindingComponent {
}
