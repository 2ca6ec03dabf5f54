var __framework = "1.0.0";
