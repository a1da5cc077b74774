package app.main;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
}
