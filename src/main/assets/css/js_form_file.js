// Sends the content's forms by AJAX (jquery.form) and shows the reply; 451 = email not verified.
$(function () {
    $("form").ajaxForm({
        success: function (reply) { alert((reply && reply.message) || "Submitted"); },
        error: function (xhr) { alert(xhr.status == 451 ? "451" : "Could not send the form"); }
    });
    $(".datepicker").datepicker();
});
