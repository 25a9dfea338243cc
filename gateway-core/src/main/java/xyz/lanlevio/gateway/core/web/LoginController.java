/*
 * Serves the dashboard's login and sign-up views and turns a posted sign-up form into a
 * UserService registration. A registration error goes back to the form as a flash message, and a
 * success redirects to the login page.
 */
package xyz.lanlevio.gateway.core.web;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import xyz.lanlevio.gateway.core.service.UserService;

/**
 * Login and sign-up pages of the web dashboard. The form login itself (POST /login) is handled
 * by the web fallback security chain.
 */
@Controller
@ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true")
public class LoginController {

    private final UserService userService;

    /**
     * The UserService arrives by constructor injection, and the bean exists only when the
     * gateway.web.enabled property is true.
     */
    public LoginController(UserService userService) {
        this.userService = userService;
    }

    @GetMapping("/login")
    public String login() {
        return "login";
    }

    @GetMapping("/register")
    public String registerForm() {
        return "register";
    }

    @PostMapping("/register")
    public String register(@RequestParam String email,
                           @RequestParam String password,
                           @RequestParam(required = false) String displayName,
                           RedirectAttributes redirectAttributes) {
        // Only UserRegistrationException is caught here, so any other failure from register
        // propagates out of the handler.
        try {
            userService.register(email, password, displayName);
        } catch (UserService.UserRegistrationException e) {
            // A flash attribute is kept for the single request after the redirect, so the message
            // reaches the GET /register that follows.
            redirectAttributes.addFlashAttribute("error", e.getMessage());
            return "redirect:/register";
        }
        // The login URL carries a bare registered parameter that marks the sign-up as done.
        return "redirect:/login?registered";
    }
}
