package com.belnetia.xingguangshu;

/**
 * R 是资源 ID 类
 * 在 Android 开发中，R 类是自动生成的，它包含了项目中所有资源（如布局、图片、字符串等）的引用标识符
 */
public final class R {
    // 图片和图标资源 ID 类，包含了应用的各种图片和图标的标识符
    public static final class drawable {
        // 应用启动图标的背景部分
        public static int ic_launcher_background = 2131230816;
        // 应用启动图标的前景部分
        public static int ic_launcher_foreground = 2131230817;
        // 用于支持单色显示的应用启动图标
        public static int ic_launcher_monochrome = 2131230818;
        // React Native 文本输入框的背景
        public static int rn_edit_text_material = 2131230837;

        private drawable() {
        }
    }

    // 启动图标资源 ID 类
    public static final class mipmap {
        // 应用启动图标
        public static int ic_launcher = 2131558400;
        // 应用的圆形启动图标
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    // 字符串资源 ID 类，包含了应用中使用的各种文本字符串的标识符
    public static final class string {
        // 应用程序的名称，用于在设备主屏幕上显示
        public static int app_name = 2131623968;
        // React Native 开发服务器的 IP 地址，用于在调试时连接到服务器
        public static int react_native_dev_server_ip = 2131624032;

        private string() {
        }
    }

    // 样式资源 ID 类，包含了应用中的各种样式和主题的标识符
    public static final class style {
        /**
         * AppTheme 是应用的默认主题
         */
        public static int AppTheme = 2131689479;

        private style() {
        }
    }

    // 整数资源 ID 类，包含了应用中使用的各种整数常量的标识符
    public static final class integer {
        // 定义 React Native 开发服务器的端口号，用于在调试时连接到服务器
        public static int react_native_dev_server_port = 2131361796;

        private integer() {
        }
    }

    // R 类的构造函数被声明为 private，防止被外部实例化
    private R() {
    }
}
